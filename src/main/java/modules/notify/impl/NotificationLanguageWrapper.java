/*
 * Reads and stores, through rel_notifyLanguages, the notification language chosen for one delivery
 * address. getLanguage uses the stored entry when there is one. Otherwise guessLanguage picks a
 * language from the address prefix and saves it, so the next lookup finds a stored value.
 */
package modules.notify.impl;

import common.cache.Taint;

import db.Query;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;

public class NotificationLanguageWrapper
{
    private static Query getLanguage =
            new Query( NotificationLanguageWrapper.class, 0,
                    "SELECT * FROM entityView_languages AS l, rel_notifyLanguages " +
                            "\n WHERE l.id = languageId AND address = '%s'" );

    private @Taint
    static Query setLanguage =
            new Query( NotificationLanguageWrapper.class, 1,
                    "SELECT set_notifyLanguage(0, '%s', %d);" );

    private String address;

    public NotificationLanguageWrapper( String address )
    {
        this.address = address;
    }

    public Language getLanguage()
    {
        Language l = getLanguage.getEntity( address );
        if( l == null )
        {
            return guessLanguage();
        }
        return l;
    }

    public void setLanguage( Language l )
    {
        setLanguage.runQuery( address, l );
    }

    public Language guessLanguage()
    {
        String code = "en";
        // Only the international forms of the Swedish prefix count: '+46…' and '0046…' give 'sv',
        // while a national number starting with '0' gives 'en'.
        if( address.startsWith( "+46" ) || address.startsWith( "0046" ) )
        {
            code = "sv";
        }
        Language l = LanguageImpl.getByCode.getEntity( code );
        setLanguage( l );
        return l;
    }

}
