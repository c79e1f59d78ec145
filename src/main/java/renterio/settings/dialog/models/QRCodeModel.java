/*
 * Keeps the QR codes of the current edition as editable templates. build wraps each stored code in
 * a template, and manifest writes a template back by removing its code, constructing one for a new
 * template, or calling only the setters whose fields isChanged reports. The edition is read from
 * the supermodel once in the constructor; it selects codes in build and owns the codes that
 * manifest constructs.
 */
package renterio.settings.dialog.models;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.QrCode;
import modules.common.impl.QrCodeImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;
import modules.web.advertisers.iface.Advertiser;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class QRCodeModel extends ObjectTemplateModel<QRCodeModel.QRCodeModelTemplate>
{
	public static class QRCodeModelTemplate extends ObjectTemplate
	{
		public QrCode qrCode;
		public String name;
		public String code;

		public List<QrCode.AppAdminRight> rights = new ArrayList<>();
		public List<Arena> arenas = new ArrayList<>();

		/**
		 * Copies the stored values so that later edits can be compared with them; rights and
		 * arenas take whatever lists the code returns, replacing the empty defaults.
		 */
		public QRCodeModelTemplate(QrCode qrCode)
		{
			this.qrCode = qrCode;
			this.name = qrCode.getNameString();
			this.code = qrCode.getCode();
			this.rights = qrCode.getRights();
			this.arenas = qrCode.getArenas();
		}

		public QRCodeModelTemplate()
		{
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private Cup cup;
	private Edition edition;

	public QRCodeModel(SuperModel superModel)
	{
		super(superModel, QRCodeModelTemplate.class, new QRCodeModelTemplate[]{});

		cup = superModel.getCup();
		edition = superModel.getEdition();
	}

	@Override
	protected void manifest(QRCodeModelTemplate template, QRCodeModelTemplate original, ObjectProgressListener pl)
	{
		// A removed template that never had a stored code has nothing to delete.
		if (template.removed)
		{
			if (template.qrCode != null)
				template.qrCode.remove();
		}
		else
		{
			// A template without a code is new, so the code is constructed for the edition first
			// and its code value is read back into the template.
			if (template.qrCode == null)
			{
				template.qrCode = QrCodeImpl.construct(edition);
				template.code = template.qrCode.getCode();
			}

			QrCode qr = template.qrCode;
			if (isChanged(template, "name"))
				qr.setName(template.name);
			if (isChanged(template, "rights"))
				qr.setRights(template.rights);
			if (isChanged(template, "arenas"))
				qr.setArenas(template.arenas);
		}
	}

	@Override
	public void build(SuperModel supermodel)
	{
		List<QrCode> qrCodes = QrCodeImpl.byEdition(edition);
		for (QrCode qr : qrCodes)
		{
			add(new QRCodeModelTemplate(qr));
		}
	}

	@Override
	public void register(SuperModel supermodel)
	{
	}

	public AdvertisersModel.AdvertisersModelTemplate getTemplate(Advertiser advertiser)
	{
		return null;
	}

}
