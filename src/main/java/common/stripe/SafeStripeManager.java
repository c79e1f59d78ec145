/*
 * Routes each overridden StripeManager operation through the task system instead of doing the work
 * here. Each override packs its arguments into a serializable Task subclass, hands it to
 * TaskManager.me().run, and casts the returned TaskResult (StringTaskResult, ObjectResult or
 * ListResult) back to the method's return type; the void operations ignore the result. Each task's
 * run method then calls the same operation on whatever StripeManager.me() returns where the task
 * executes. uploadVerification alone stages data first, copying the local file into FileManager
 * storage so the task carries a FilePath instead of a File. generateAccessCode is a standalone
 * static helper that derives a code from a stored password.
 */
package common.stripe;

import common.PasswordManager;
import common.Util;
import common.ftp.FileDataImpl;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.task.ListResult;
import common.task.ObjectResult;
import common.task.StringTaskResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;

public class SafeStripeManager extends StripeManager {

	/**
	 * Deterministic: builds "TOS_<secret>_organizer_<id>" from the regman password and the
	 * organizer's common id, then hashes it with Util.md5. The same organizer gets the same code
	 * for as long as that password is unchanged, and organizers with different ids hash different
	 * inputs.
	 */
	public static String generateAccessCode(Organizer organizer) {
		String secret = PasswordManager.get(PasswordManager.PasswordDomain.regman).getPassword();
		String validCode = Util.md5(String.format("TOS_%s_organizer_%d", secret, organizer.getCommonId()));

		return validCode;
	}

	/**
	 * Carries the cup and language to wherever the task runs; its StringTaskResult is what
	 * generateTosUrl(Cup, Language) unwraps.
	 */
	public static class GenerateTosUrlTask extends Task {

		/**
		 * Fixed serial version for this task's serialized form; changing it makes instances
		 * serialized with the old value incompatible.
		 */
		private static final long serialVersionUID = 4963498420436738226L;

		private Cup cup;
		private Language language;

		public GenerateTosUrlTask(Cup cup, Language language) {
			this.cup = cup;
			this.language = language;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new StringTaskResult(StripeManager.me().generateTosUrl(cup, language));
		}

	}

	/**
	 * Organizer variant of the terms URL task, routed to the one-argument generateTosUrl overload.
	 */
	public static class GenerateTosUrlOrganizerTask extends Task {

		private static final long serialVersionUID = 3629630614669591605L;

		private Organizer organizer;

		public GenerateTosUrlOrganizerTask(Organizer org) {
			this.organizer = org;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new StringTaskResult(StripeManager.me().generateTosUrl(organizer));
		}
	}

	/**
	 * Five-argument account creation; the ObjectResult it returns holds the
	 * OrganizerStripeSettings produced by createManagedAccount.
	 */
	public static class CreateManagedAccountTask extends Task {

		private static final long serialVersionUID = -685858869051077157L;

		private Organizer organizer;
		private StripeMode stripeMode;
		private StripeOwner stripeOwner;
		private Nation nation;
		private String email;

		public CreateManagedAccountTask(Organizer organizer, StripeMode stripeMode, StripeOwner stripeOwner, Nation nation, String email) {
			this.organizer = organizer;
			this.stripeMode = stripeMode;
			this.stripeOwner = stripeOwner;
			this.nation = nation;
			this.email = email;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StripeManager.me().createManagedAccount(organizer, stripeMode, stripeOwner, nation, email));
		}

	}

	/**
	 * The cast relies on GenerateTosUrlTask wrapping its URL in a StringTaskResult; any other
	 * result type fails here with ClassCastException.
	 */
	@Override
	public String generateTosUrl(Cup cup, Language lang) {
		StringTaskResult result = (StringTaskResult) TaskManager.me().run(new GenerateTosUrlTask(cup, lang));
		return result.getString();
	}

	@Override
	public String generateTosUrl(Organizer organizer) {
		StringTaskResult result = (StringTaskResult) TaskManager.me().run(new GenerateTosUrlOrganizerTask(organizer));
		return result.getString();
	}

	/**
	 * Unwraps the ObjectResult built by CreateManagedAccountTask and casts its payload back to
	 * OrganizerStripeSettings.
	 */
	@Override
	public OrganizerStripeSettings createManagedAccount(Organizer organizer, StripeMode stripeMode, StripeOwner stripeOwner, Nation nation, String email) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new CreateManagedAccountTask(organizer, stripeMode, stripeOwner, nation, email));
		return (OrganizerStripeSettings) result.getResult();
	}

	/**
	 * Holds every bank detail plus the caller's ip so the whole addBankAccount call can be
	 * replayed where the task runs.
	 */
	public static class AddBankAccountTask extends Task {

		private static final long serialVersionUID = 7445292203612233716L;

		private Organizer organizer;
		private String managedAccountId;
		private String routingNr;
		private String accountNumber;
		private Nation nation;
		private String currency;
		private String description;
		private String ip;

		/**
		 * The parameter order here mirrors addBankAccount, with description before nation and
		 * currency, so reordering one means reordering the other.
		 */
		public AddBankAccountTask(Organizer organizer, String managedAccountId, String routingNr, String accountNumber, String description, Nation nation, String currency, String ip) {
			this.organizer = organizer;
			this.managedAccountId = managedAccountId;
			this.routingNr = routingNr;
			this.accountNumber = accountNumber;
			this.nation = nation;
			this.currency = currency;
			this.description = description;
			this.ip = ip;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Forwards the fields in the interface method's order, not in the order they are
			// declared or assigned above.
			StripeAccount sa = StripeManager.me().addBankAccount(organizer, managedAccountId, routingNr, accountNumber, description, nation, currency, ip);
			return new ObjectResult(sa);
		}

	}

	@Override
	public StripeAccount addBankAccount(Organizer organizer, String managedAccountId, String routingNr,
			String accountNumber, String description, Nation nation, String currency, String ip) {
		ObjectResult or = (ObjectResult) TaskManager.me().run(new AddBankAccountTask(organizer, managedAccountId, routingNr, accountNumber, description, nation, currency, ip));
		return (StripeAccount) or.getResult();
	}

	public static class RemoveBankAccountTask extends Task {

		private static final long serialVersionUID = -66348514484184713L;

		private Organizer organizer;
		private String managedAccountId;
		private String bankAccountId;

		public RemoveBankAccountTask(Organizer organizer, String managedAccountId, String bankAccountId) {
			this.organizer = organizer;
			this.managedAccountId = managedAccountId;
			this.bankAccountId = bankAccountId;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Removal yields no value, so run returns null and removeBankAccount discards whatever
			// the task manager hands back.
			StripeManager.me().removeBankAccount(organizer, managedAccountId, bankAccountId);
			return null;
		}

	}

	@Override
	public void removeBankAccount(Organizer organizer, String managedAccountId, String bankAccountId) {
		TaskManager.me().run(new RemoveBankAccountTask(organizer, managedAccountId, bankAccountId));
	}


	/**
	 * Wraps the returned bank accounts in a ListResult so the list itself travels back as the task
	 * result.
	 */
	public static class ListBankAccountsTask extends Task {

		private static final long serialVersionUID = 7096736867246717630L;

		private Organizer organizer;
		private String managedAccountId;

		public ListBankAccountsTask(Organizer organizer, String managedAccountId) {
			this.organizer = organizer;
			this.managedAccountId = managedAccountId;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			List<StripeAccount> accounts = StripeManager.me().listBankAccounts(organizer, managedAccountId);
			return new ListResult<>(accounts);
		}

	}

	@Override
	public List<StripeAccount> listBankAccounts(Organizer organizer, String managedAccountId) {
		// Unchecked cast: the element type is not checked at run time, so a list of another type
		// would only fail when its elements are used.
		ListResult<StripeAccount> result = (ListResult<StripeAccount>) TaskManager.me().run(new ListBankAccountsTask(organizer, managedAccountId));
		return result.getList();
	}

	public static class UpdateManagedAccountTask extends Task {

		private static final long serialVersionUID = 1319586752803400259L;

		private OrganizerStripeSettings settings;

		public UpdateManagedAccountTask(OrganizerStripeSettings settings) {
			this.settings = settings;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Void operation: the settings object is passed as is, and the task returns null.
			StripeManager.me().updateManagedAccount(settings);
			return null;
		}

	}

	@Override
	public void updateManagedAccount(OrganizerStripeSettings settings) {
		TaskManager.me().run(new UpdateManagedAccountTask(settings));
	}

	public static class AcceptTOSTask extends Task {

		private static final long serialVersionUID = 7479220688341314845L;

		private OrganizerStripeSettings settings;
		private Date date;
		private String ip;

		public AcceptTOSTask(OrganizerStripeSettings settings, Date date, String ip) {
			this.settings = settings;
			this.date = date;
			this.ip = ip;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The acceptance date and ip are forwarded unchanged, so the values recorded are the
			// caller's, not the time or address where the task runs.
			StripeManager.me().acceptTOS(settings, date, ip);
			return null;
		}

	}

	@Override
	public void acceptTOS(OrganizerStripeSettings settings, Date date, String ip) {
		TaskManager.me().run(new AcceptTOSTask(settings, date, ip));
	}

	/**
	 * Carries a FilePath instead of a File, so the file content reaches the task through
	 * FileManager storage.
	 */
	public static class UploadVerificationTask extends Task {

		private static final long serialVersionUID = -4903850869196346142L;

		private OrganizerStripeSettings settings;
		private FilePath path;

		public UploadVerificationTask(OrganizerStripeSettings settings, FilePath path) {
			this.settings = settings;
			this.path = path;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Rebuilds a File from the stored path's URL string where the task runs; this needs
			// that location to be readable as a local file there.
			File file = new File(path.getUrl());
			StripeManager.me().uploadVerification(settings, file);
			return null;
		}

	}

	@Override
	public void uploadVerification(OrganizerStripeSettings settings, File file) {
		try {
			// The stored path is the file's name with a random prefix, so each call gets its own
			// location under "verifications".
			FilePath path = new FilePath("verifications").getFile(UUID.randomUUID().toString() + "_" + file.getName());
			// Must come before the task runs, because the task receives only the path and reads
			// the file from it.
			FileManager.me().save(new FileDataImpl(file), path);
			// The task result is ignored; only the side effect of uploading matters.
			TaskManager.me().run(new UploadVerificationTask(settings, path));
			// Deletes the staged copy once the task has used it.
			FileManager.me().remove(path);
		} catch (IOException e) {
			// IOException from saving or removing is rethrown unchecked, so the method itself
			// declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs a refund and returns its id as a string.
	 */
	public static class RefundTask extends Task {

		private static final long serialVersionUID = 5350973022259860696L;

		private Order order;
		private Payment payment;
		/**
		 * Passed through unchanged to createStripeRefund.
		 */
		private boolean refundTransactionFee;
		private String ip;

		public RefundTask(Order order, Payment payment, boolean refundTransactionFee, String ip) {
			this.order = order;
			this.payment = payment;
			this.refundTransactionFee = refundTransactionFee;
			this.ip = ip;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The id string from createStripeRefund becomes the StringTaskResult that the override
			// unwraps.
			String id = StripeManager.me().createStripeRefund(order, payment, refundTransactionFee, ip);
			return new StringTaskResult(id);
		}

	}

	@Override
	public String createStripeRefund(Order order, Payment payment, boolean refundTransactionFee, String ip) {
		StringTaskResult result = (StringTaskResult) TaskManager.me().run(new RefundTask(order, payment, refundTransactionFee, ip));
		return result.getString();
	}

	/**
	 * Needs only the managed account id; the balance comes back wrapped in an ObjectResult.
	 */
	public static class GetBalanceTask extends Task {

		private static final long serialVersionUID = 6620398985639481960L;

		private String managedAccountId;

		public GetBalanceTask(String managedAccountId) {
			this.managedAccountId = managedAccountId;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			StripeBalance balance = StripeManager.me().getBalance(managedAccountId);
			return new ObjectResult(balance);
		}

	}

	@Override
	public StripeBalance getBalance(String managedAccountId) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new GetBalanceTask(managedAccountId));
		return (StripeBalance) result.getResult();
	}

	/**
	 * Payout request; amount is a plain double that is passed along without any rounding or
	 * conversion.
	 */
	public static class PayoutTask extends Task {

		private static final long serialVersionUID = -151629072349894508L;

		private Organizer organizer;
		private double amount;
		private StripeAccount account;
		private String managedAccountId;
		private String ip;
		private String description;
		private String statementDescriptor;

		/**
		 * Parameter order matches payout: description and statementDescriptor come before
		 * managedAccountId and ip, unlike the field declarations.
		 */
		public PayoutTask(Organizer organizer, double amount, StripeAccount account, String description, String statementDescriptor, String managedAccountId, String ip) {
			this.organizer = organizer;
			this.amount = amount;
			this.account = account;
			this.managedAccountId = managedAccountId;
			this.ip = ip;
			this.description = description;
			this.statementDescriptor = statementDescriptor;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The resulting StripeTransfer is wrapped in an ObjectResult, which payout casts back.
			StripeTransfer t = StripeManager.me().payout(organizer, amount, account, description, statementDescriptor, managedAccountId, ip);
			return new ObjectResult(t);
		}

	}

	@Override
	public StripeTransfer payout(Organizer organizer, double amount, StripeAccount account, String description,
			String statementDescriptor, String managedAccountId, String ip) {
		ObjectResult result = (ObjectResult) TaskManager.me().run(new PayoutTask(organizer, amount, account, description, statementDescriptor, managedAccountId, ip));
		return (StripeTransfer) result.getResult();
	}

	/**
	 * Searches managed accounts by name within one mode; the constructor takes the mode first,
	 * matching searchForManagedAccount.
	 */
	public static class SearchTask extends Task {

		private static final long serialVersionUID = 8231116711212475945L;

		private String name;
		private StripeMode mode;

		public SearchTask(StripeMode mode, String name) {
			this.mode = mode;
			this.name = name;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			List<StripeManagedAccount> accounts = StripeManager.me().searchForManagedAccount(mode, name);
			return new ListResult<>(accounts);
		}

	}

	@Override
	public List<StripeManagedAccount> searchForManagedAccount(StripeMode mode, String name) {
		// Unchecked generic cast, like listBankAccounts: only the ListResult type is checked at
		// run time, not its elements.
		ListResult<StripeManagedAccount> accounts = (ListResult<StripeManagedAccount>) TaskManager.me().run(new SearchTask(mode, name));
		return accounts.getList();
	}

	@Override
	public void addManagedAccountToSearch(StripeManagedAccount acc) {
		// Declared before its task class; that is fine in Java, since nested classes can be used
		// anywhere in the enclosing class.
		TaskManager.me().run(new AddManagedAccountToSearchTask(acc));
	}

	public static class AddManagedAccountToSearchTask extends Task {

		private static final long serialVersionUID = -39187486210146658L;

		private StripeManagedAccount acc;

		public AddManagedAccountToSearchTask(StripeManagedAccount acc) {
			this.acc = acc;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Registration yields no value, so run returns null.
			StripeManager.me().addManagedAccountToSearch(acc);
			return null;
		}

	}

	/**
	 * Same as CreateManagedAccountTask plus existingAccount, routed to the six-argument
	 * createManagedAccount overload; it keeps its own serial version.
	 */
	public static class CreateManagedAccountTask2 extends Task {

		private static final long serialVersionUID = -685899999051077157L;

		private Organizer organizer;
		private StripeMode stripeMode;
		private StripeOwner stripeOwner;
		private Nation nation;
		private String email;
		private StripeManagedAccount existingAccount;

		public CreateManagedAccountTask2(Organizer organizer, StripeMode stripeMode, StripeOwner stripeOwner, Nation nation, String email, StripeManagedAccount existingAccount) {
			this.organizer = organizer;
			this.stripeMode = stripeMode;
			this.stripeOwner = stripeOwner;
			this.nation = nation;
			this.email = email;
			this.existingAccount = existingAccount;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StripeManager.me().createManagedAccount(organizer, stripeMode, stripeOwner, nation, email, existingAccount));
		}

	}

	/**
	 * Creates the account only: run calls createManagedAccountOnly, so the ObjectResult holds a
	 * StripeManagedAccount, not OrganizerStripeSettings.
	 */
	public static class CreateManagedAccountTaskOnly extends Task {

		private static final long serialVersionUID = 3782078349272717549L;

		private Organizer organizer;
		private StripeMode stripeMode;
		private StripeOwner stripeOwner;
		private Nation nation;
		private String email;


		public CreateManagedAccountTaskOnly(Organizer organizer, StripeMode stripeMode, StripeOwner stripeOwner, Nation nation, String email) {
			this.organizer = organizer;
			this.stripeMode = stripeMode;
			this.stripeOwner = stripeOwner;
			this.nation = nation;
			this.email = email;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StripeManager.me().createManagedAccountOnly(organizer, stripeMode, stripeOwner, nation, email));
		}

	}

	@Override
	public OrganizerStripeSettings createManagedAccount(Organizer organizer, StripeMode stripeMode,
			StripeOwner stripeOwner, Nation nation, String email, StripeManagedAccount existingAccount) {
		// Selects the six-argument overload through CreateManagedAccountTask2, so existingAccount
		// reaches the task.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new CreateManagedAccountTask2(organizer, stripeMode, stripeOwner, nation, email, existingAccount));
		return (OrganizerStripeSettings) result.getResult();
	}

	@Override
	public StripeManagedAccount createManagedAccountOnly(Organizer organizer, StripeMode stripeMode, StripeOwner stripeOwner, Nation nation, String email) {
		// Casts to StripeManagedAccount, matching what CreateManagedAccountTaskOnly wraps.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new CreateManagedAccountTaskOnly(organizer, stripeMode, stripeOwner, nation, email));
		return (StripeManagedAccount) result.getResult();
	}

	/**
	 * The constructor takes (mode, owner, id), while getManagedAccountStatus takes (id, mode,
	 * owner); run puts id first again.
	 */
	public static class GetManagedAccountStatusTask extends Task {

		private static final long serialVersionUID = -20426170748768182L;

		private StripeMode stripeMode;
		private StripeOwner stripeOwner;
		private String id;

		public GetManagedAccountStatusTask(StripeMode stripeMode, StripeOwner stripeOwner, String id) {
			this.stripeMode = stripeMode;
			this.stripeOwner = stripeOwner;
			this.id = id;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StripeManager.me().getManagedAccountStatus(id, stripeMode, stripeOwner));
		}

	}

	@Override
	public StripeManagedAccountStatus getManagedAccountStatus(String id, StripeMode mode, StripeOwner owner) {
		// Arguments are reordered to the task constructor's order: mode, owner, then id.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new GetManagedAccountStatusTask(mode, owner, id));
		return (StripeManagedAccountStatus) result.getResult();
	}

	/**
	 * Same argument layout as GetManagedAccountStatusTask, but it fetches the account itself
	 * instead of its status.
	 */
	public static class GetManagedAccountTask extends Task {

		private static final long serialVersionUID = -5025270225750804670L;

		private StripeMode stripeMode;
		private StripeOwner stripeOwner;
		private String id;

		public GetManagedAccountTask(StripeMode stripeMode, StripeOwner stripeOwner, String id) {
			this.stripeMode = stripeMode;
			this.stripeOwner = stripeOwner;
			this.id = id;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			return new ObjectResult(StripeManager.me().getManagedAccount(id, stripeMode, stripeOwner));
		}

	}

	@Override
	public StripeManagedAccount getManagedAccount(String id, StripeMode mode, StripeOwner owner) {
		// The same reordering as getManagedAccountStatus; passing id first here would mismatch the
		// constructor's parameter types.
		ObjectResult result = (ObjectResult) TaskManager.me().run(new GetManagedAccountTask(mode, owner, id));
		return (StripeManagedAccount) result.getResult();
	}
}
