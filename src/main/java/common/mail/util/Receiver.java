/*
 * Describes one message recipient: its target (a Message.PostOrCup), name, email, phone, language
 * and extra emails, all held in final fields set through the static factories. getName exposes
 * these values as a CompositeName for template realization, including a reset-password URL that is
 * built on demand. ReceiverAddressType pairs each channel with a function that reads the matching
 * address, which lets unique drop receivers sharing an address. Equality and hashing use only
 * email, language, name and phone.
 */
package common.mail.util;

import com.google.common.base.Function;

import common.Util;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Message;
import modules.common.impl.ResetPassword;
import modules.common.impl.UserImpl;

public class Receiver {
  
  /**
   * Each constant's function returns the receiver's email or phone as stored, so the result can be
   * null.
   */
  public enum ReceiverAddressType {
    Email(new Function<Receiver,String>() { @Override public String apply(Receiver r) { return r.email; } }), 
    
    SMS(new Function<Receiver,String>() { @Override public String apply(Receiver r) { return r.phone;} });
    
    private ReceiverAddressType(Function<Receiver, String> f) {
      this.f = f;
    }

    private Function<Receiver,String> f;
    
    public Function<Receiver,String> getAddressFunction() {
      return f;
    }
    
  }

  /**
   * Leaves phone null and extraEmails empty.
   */
  public static Receiver fromEmail(Message.PostOrCup receiver, String name, String email, Language language) {
    return new Receiver(receiver, name, email, null, language);
  }

  public static Receiver full(Message.PostOrCup receiver, String name, String email, String phone, Language language) {
    return new Receiver(receiver, name, email, phone, language);
  }
  
  /**
   * The list is stored by reference, not copied, so later changes to the caller's list show
   * through extraEmails.
   */
  public static Receiver full(Message.PostOrCup receiver, String name, String email, String phone, Language language, List<String> extraEmails) {
    return new Receiver(receiver, name, email, phone, language, extraEmails);
  }

  /**
   * Deduplicates through Util.unique keyed on the type's address function, so SMS compares phone
   * numbers and Email compares email addresses.
   */
  public static Collection<Receiver> unique(Collection<Receiver> receivers, ReceiverAddressType type) {
    return Util.unique(receivers, type.getAddressFunction());
  }


  private Receiver(Message.PostOrCup receiver, String name, String email, String phone, Language language) {
    super();
    this.receiver = receiver;
    this.name = name;
    this.email = email;
    this.phone = phone;
    this.language = language;
    // Receivers built without extras get the shared empty list rather than null.
    this.extraEmails = Collections.emptyList();
  }

  private Receiver(Message.PostOrCup receiver, String name, String email, String phone, Language language, List<String> extraEmails) {
    super();
    this.receiver = receiver;
    this.name = name;
    this.email = email;
    this.phone = phone;
    this.language = language;
    this.extraEmails = extraEmails;
  }

  public Language getLanguage() {
    return language;
  }

  public final Message.PostOrCup receiver;
  public final String name;
  public final String email;
  public final String phone;
  public final Language language;
  public final List<String> extraEmails;

  public Name getName() {
    CompositeName n = new CompositeName();
    n.add("name",name);
    n.add("email",email);
    n.add("phone",phone);
    // A null name becomes "" before splitting on single whitespace characters; for example "Ann
    // Lee" gives firstName Ann and lastName Lee, while a one-word name fills both with that word.
    String[] names = Util.coalesce(name,"").split("\\s");
    n.add("firstName", names[0]);
    n.add("lastName", names[names.length-1]);
    // The user lookup and URL building run inside get, not here, so they happen only when a
    // template asks for resetPasswordUrl; an unknown user or an encoding failure yields "".
    n.add("resetPasswordUrl", new NameValueHolder() {
      @Override
      public String get() {
        // The string concatenation turns a null email into the text "null" rather than passing
        // null to getUser.
        User u = UserImpl.getUser(""+email);
        if (u == null)
          return "";
        try {
          return ResetPassword.resetPasswordUrl(u, receiver.getCoalescedCup(), language);
        } catch (UnsupportedEncodingException e) {
          return "";
        }
      }
    });
    return n;
  
  }
  
  

  /**
   * receiver and extraEmails are left out of hashing and equals, so two receivers that differ only
   * in target or extra emails count as equal and deduplicate together.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((language == null) ? 0 : language.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((phone == null) ? 0 : phone.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Receiver other = (Receiver) obj;
    if (email == null) {
      if (other.email != null)
        return false;
    } else if (!email.equals(other.email))
      return false;
    if (language == null) {
      if (other.language != null)
        return false;
    } else if (!language.equals(other.language))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (phone == null) {
      if (other.phone != null)
        return false;
    } else if (!phone.equals(other.phone))
      return false;
    return true;
  }
  
  
  
  
}
