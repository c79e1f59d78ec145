/*
 * Builds a dialog that attaches a sponsor to an entity, either reusing a sponsor of the cup or
 * creating a new one. The name field carries a VerifyObjectListener backed by a query for the
 * cup's sponsors not yet linked to the entity. When its selection changes, the sponsor field is
 * set and the homepage field is filled from that sponsor's link. Every edit runs validate, which
 * gates the OK button on a name. init must follow createDialogArea because it feeds the listener
 * created there; runTask then saves the name, link and optional image on the sponsor and links it
 * to the entity.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.log.Logga;
import common.name.Nameable;

import db.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Sponsor;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.web.website.impl.WebImageImpl;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.verifiers.VerifyObjectListener;

public class CreateSponsorDialog extends ActionTitleAreaDialog
{
    /**
     * Lists the sponsors of one cup, excluding any already related to one entity through
     * rel_sponsoredEntities.
     */
    private static final Query getSponsors = new Query(CreateSponsorDialog.class, 0, "SELECT s.* FROM entityView_sponsors AS s\n" + 
            "\t\tWHERE s.cupId = %d AND\n" + 
            "\t\t\ts.id NOT IN (SELECT sponsorId \n" + 
            "\t\t\t\t\t\t\tFROM rel_sponsoredEntities \n" + 
            "\t\t\t\t\t\t\tWHERE entityId = %d)\n");

    private Text              nameText;
    private Text              urlText;
    private String            name     = "";
    private String            url      = "";
    /**
     * Path of a local image file picked with the browse button; empty means no image is uploaded.
     */
    private String            imageUrl = "";
    
    private Entity              entity;
    private VerifyObjectListener vol;
    /**
     * Existing sponsor picked through the name field, or null, in which case runTask constructs a
     * new one.
     */
    private Sponsor             sponsor;
    private SelectionHandler    sh;
    private Text imageUrlText;

    public CreateSponsorDialog(Entity e, SelectionHandler sh)
    {
        this.entity = e;
        this.sh = sh;
    }
    
    @Override
    protected boolean doPrepare(int step)
    {
        if (step == 0)
            return true;
        return false;
    }

    @Override
    protected void init()
    {
        getShell().setText(T.T("Skapa sponsor"));
        setTitle(T.T("Skapa sponsor"));
        setMessage(T.T("Lägg till sponsor till X", new Nameable(entity).getName().format("<'name'>")));
        // OK starts disabled because the name is empty until the user types.
        getButton(0).setEnabled(false);
        // Supplies the cup and the entity as input for the sponsor query.
        vol.setInput(new Object[] { sh.getEdition().getCup(), entity });
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        createTopSeparator(parent);
        RowGrid body = new RowGrid(parent, SWT.NONE);
        body.setLayoutData(getBodyGridData());
        ColumnGrid grid = body.createControl(ColumnGrid.class, SWT.NONE, false, 300);
        
        ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
        group.setText(T.T("Namn på sponsorn"));
        InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);

        nameText = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
        
        vol = new VerifyObjectListener(new EntityProvider<>(Sponsor.class, getSponsors), new SyncNameableLabelProvider("<'name'>", sh));
        vol.setWrongColor(new RGB(255, 255, 255));
        nameText.addVerifyListener(vol);
        nameText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event)
            {
                name = nameText.getText();
                validate();
            }
        });
        vol.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // A null selection clears the homepage; setText fires urlText's listener, so url
                // and validation follow.
                Sponsor s = (Sponsor) vol.getSelection();
                if (s == null)
                {
                    urlText.setText("");
                }
                else
                {
                    // Prefills the homepage from the sponsor's stored link.
                    urlText.setText(s.getName().get("link"));
                }
                sponsor = s;
                validate();
            }
        });
        
        group = grid.createControl(ExpandableGroup.class, SWT.NONE, false, 200);
        group.setText(T.T("Bild och länkadress"));
        ig = group.createBody(InputGrid.class, SWT.NONE);
        
        urlText = ig.createInputControl(T.T("Hemsida:"), Text.class, SWT.BORDER);
        urlText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event)
            {
                url = urlText.getText();
                validate();
            }
        });
        
        Tuple<Text, Button> tuple = ig.createButtonInputControl(T.T("Bild:"), Text.class, SWT.BORDER);
        imageUrlText = tuple.getFirst();
        imageUrlText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event)
            {
                imageUrl = imageUrlText.getText();
                validate();
            }
        });
        // Read-only, so the path only ever comes from the file dialog below.
        imageUrlText.setEditable(false);
        Button imageButton = tuple.getSecond();
        imageButton.setText(T.T("Bläddra..."));
        imageButton.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                FileDialog dialog = new FileDialog(getShell());
                dialog.setText(T.T("Välj en bild till sponsorn"));
                String [] filterExt = { "*.jpg", "*.jpeg", "*.png", "*.gif" };
                dialog.setFilterExtensions(filterExt);
                // open returns null on cancel, which leaves the current path unchanged.
                String filename = dialog.open();
                if (filename != null)
                {
                    imageUrlText.setText(filename);
                }
            }
        });
        
        grid = body.createControl(ColumnGrid.class, SWT.NONE, false, 200);
        grid.removeSpacing();
        grid.removeMargins();
        grid.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText("Bild:");
        
        body.layout();
        return body;
    }

    /**
     * A missing name disables OK and shows a blocking message, while a missing homepage only shows
     * a hint. The name check runs second so its message wins: with both fields empty the user sees
     * the name message and OK is disabled.
     */
    public void validate()
    {
        String errorMessage = null;
        boolean enabled = true;
        
        if (url.equals(""))
        {
            errorMessage = T.T("Sponsorn borde kanske ha en hemside-adress?");
        }
        if (name.equals(""))
        {
            errorMessage = T.T("Sponsorn måste ha ett namn!");
            enabled = false;
        }
        
        getButton(0).setEnabled(enabled);
        setErrorMessage(errorMessage);
    }


    @Override
    protected void runTask(ProgressListener pl, int step)
    {
        // No existing sponsor was picked, so a new one is created under the cup of the handler's
        // edition.
        if (sponsor == null)
        {
            sponsor = EntityFactory.construct(SponsorImpl.class, sh.getEdition().getCup());
        }
        // For a reused sponsor these overwrite its stored name and link.
        sponsor.setName(name);
        sponsor.setLink(url);
        if (!imageUrl.isEmpty())
        {
            File imageFile = new File(imageUrl);
            try
            {
                // Uploads under the file's base name within the handler's edition, so a path
                // ending in logo.png is stored as logo.png.
                WebImageImpl image = WebImageImpl.upload(imageFile.getName(), new FileInputStream(imageFile), this.sh.getEdition());
                sponsor.setWebImage(image);
            }
            catch (IOException e)
            {
                // An upload failure is logged and the sponsor is still linked, just without an
                // image.
                Logga.Crash(e);
            }
        }
        // Runs for both a new and a reused sponsor, so the entity gains the link either way.
        SponsoredEntityWrapper esw = new SponsoredEntityWrapper(this.entity);
        esw.addSponsor(this.sponsor);
    }
}
