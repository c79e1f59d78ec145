/*
 * Server-side StripeManager that hands each operation to StripeUtils and adapts results and errors
 * for callers. Most methods catch the Stripe library's checked StripeException, log it with
 * Logga.Crash and rethrow a RuntimeException. The account creation, linking and lookup methods
 * near the end instead catch any Exception, log it and return null. listBankAccounts copies Stripe
 * model objects into serializable StripeAccount values. uploadVerification stages a stored file in
 * a temporary file before the upload.
 */
package common.stripe;

import com.stripe.exception.StripeException;
import com.stripe.model.Account;
import com.stripe.model.BankAccount;
import com.stripe.model.ExternalAccount;

import common.ftp.FileData;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.log.Logga;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

public class ServerStripeManager extends StripeManager {

	@Override
	public OrganizerStripeSettings createManagedAccount(Organizer o, StripeMode mode, StripeOwner owner, Nation nation, String email) {
		try {
			return StripeUtils.createManagedAccount(o, mode, owner, nation, email);
		} catch (StripeException e) {
			// The rethrown message is the exception's simple class name plus its message, e.g.
			// "InvalidRequestException: ...". The original is not attached as the cause, so its
			// stack trace survives only in the log.
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	@Override
	public StripeAccount addBankAccount(Organizer o, String accountId, String routingNr, String accountNumber, String bankName, Nation nation, String currencyCode, String ip) {
		try {
			return StripeUtils.addBankAccount(o, accountId, routingNr, accountNumber, bankName, nation, currencyCode, ip);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	@Override
	public void removeBankAccount(Organizer o, String converted, String existingAccountId) {
		try {
			StripeUtils.removeBankAccount(o, converted, existingAccountId);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public List<StripeAccount> listBankAccounts(Organizer o, String accountId) {
		try {
			List<StripeAccount> list = new ArrayList<>();
			for (ExternalAccount ea : StripeUtils.listBankAccounts(o, accountId)) {
				// Each external account is cast to BankAccount; any other kind raises
				// ClassCastException, which the StripeException handler below does not catch.
				BankAccount ba = (BankAccount)ea;
				list.add(new StripeAccount(ba.getId(), ba.getObject(), ba.getAccount(), ba.getCurrency(), ba.getCustomer(), ba.getMetadata(), ba.getAccountHolderName(), ba.getAccountHolderType(), ba.getFingerprint(), ba.getLast4(), ba.getBankName(), ba.getValidated(), ba.getStatus()));
			}
			return list;
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public void updateManagedAccount(OrganizerStripeSettings settings) {
		try {
			StripeUtils.updateManagedAccount(settings);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public void acceptTOS(OrganizerStripeSettings settings, Date date, String ip) {
		try {
			StripeUtils.acceptTOS(settings, date, ip);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public void uploadVerification(OrganizerStripeSettings settings, File file) {
		try {
			FilePath path = new FilePath("verifications").getFile(file.getName());
			FileData data = FileManager.me().get(path);
			// A local copy is made because StripeUtils.uploadVerification takes a File rather than
			// the FileData.
			File f = File.createTempFile("cupman_verification_", "");
			try {
				FileOutputStream fos = new FileOutputStream(f);
				data.saveToStream(fos);
				// Closed before the upload so all written bytes are on disk when StripeUtils reads
				// the file.
				fos.close();
				StripeUtils.uploadVerification(settings, f);
			} finally {
				// The temporary copy is removed on success and on failure alike.
				f.delete();
			}
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		} catch (IOException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public String createStripeRefund(Order o, Payment p, boolean withTransactionFee, String ip) {
		try {
			// The refund runs under the organizer settings found from the order's managed account
			// id, not from the payment.
			OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(o.getManagedAccount());
			return StripeUtils.refund(settings, o, p, withTransactionFee, ip);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public StripeBalance getBalance(String ma) {
		try {
			return StripeUtils.getBalance(ma);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}
	
	@Override
	public StripeTransfer payout(Organizer o, double amount, StripeAccount acc, String description, String descriptor, String ma, String ip) {
		try {
			return StripeUtils.payout(o, amount, acc, description, descriptor, ma, ip);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}		
	}

	@Override
	public String generateTosUrl(Cup cup, Language lang) {
		Organizer o = cup.getOrganizer();
		// The link carries the organizer id, the language code and an access code from
		// SafeStripeManager.generateAccessCode, in the form <id>,<lang>/stripe/tos?secret=<code>
		// on a fixed host.
		return String.format("https://parts.tournament-host.example/%s,%s/stripe/tos?secret=%s", o.getId(), lang.getCode(), SafeStripeManager.generateAccessCode(o));
	}

	@Override
	public String generateTosUrl(Organizer o) {
		// Without a cup, the language is the default of the organizer's nation.
		Language lang = o.getNation().getDefaultLanguage();
		return String.format("https://parts.tournament-host.example/%s,%s/stripe/tos?secret=%s", o.getId(), lang.getCode(), SafeStripeManager.generateAccessCode(o));
	}

	@Override
	public List<StripeManagedAccount> searchForManagedAccount(StripeMode mode, String name) {
		try {
			return StripeUtils.searchForManagedAccounts(mode, name);
		} catch (StripeException e) {
			Logga.Crash(e);
			throw new RuntimeException(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	@Override
	public void addManagedAccountToSearch(StripeManagedAccount acc) {
		// Has no try block, since this StripeUtils call throws no checked StripeException.
		StripeUtils.addManagedAccountToCache(acc);
	}

	@Override
	public OrganizerStripeSettings createManagedAccount(Organizer org, StripeMode mode, StripeOwner owner, Nation nation, String email, StripeManagedAccount selectedAccount) {
		try {
			// Only selectedAccount.id is used; a null selection or any failure is logged and gives
			// null, so callers must check the result.
			return StripeUtils.createOrganizerStripeSettingsFromManagedAccount(org, mode, owner, nation, email, selectedAccount.id);
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}

	@Override
	public StripeManagedAccount createManagedAccountOnly(Organizer org, StripeMode mode, StripeOwner stripeOwner, Nation nation, String email) {
		try {
			// Like the linking overload, any failure returns null instead of throwing.
			return StripeUtils.createManagedAccountOnly(org, mode, stripeOwner, nation, email);
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}

	@Override
	public StripeManagedAccountStatus getManagedAccountStatus(String id, StripeMode mode, StripeOwner owner) {
		try {
			Account a = StripeUtils.getManagedAccount(mode, owner, id);
			// Terms count as accepted only when both the acceptance record and its date are
			// present.
			boolean acceptedTos = a.getTosAcceptance() != null && a.getTosAcceptance().getDate() != null;
			// Payout and charge flags are passed boxed and may be null. A missing verification
			// object throws, which is logged and turns into a null result.
			return new StripeManagedAccountStatus(id, acceptedTos, a.getPayoutsEnabled(), a.getChargesEnabled(), a.getVerification().getFieldsNeeded(), a.getVerification().getDisabledReason(), a.getVerification().getDueBy());
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}
	
	@Override
	public StripeManagedAccount getManagedAccount(String id, StripeMode mode, StripeOwner owner) {
		try {
			Account a = StripeUtils.getManagedAccount(mode, owner, id);
			// A null account is returned as null, the same as any failure.
			if (a == null) return null; 
			return new StripeManagedAccount(a, mode, owner);
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}

}
