/*
 * Offers an inline form for creating a dependence between teams: a description, a checkbox combo
 * of teams, and checkboxes for common players, leaders and others. Every input change calls
 * validate, which enables save only when the description is not empty, at least two teams are
 * checked and at least one role box is ticked. Save builds a TeamDependence and appends a
 * DependencyControl for it to the parent ColumnGrid, then hides the form. The form hides itself by
 * reporting a zero size from computeSize while the visible flag is false, and setVisible relayouts
 * the ancestors and resets all inputs. setPost must run before the team labels are drawn, because
 * the decorator compares against this.post.
 */
package renterio.regman.manager.tabs.club;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.Post;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.TeamDependenceImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.ImageButton;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;

public class NewDependenceControl extends RowGrid
{
  /**
   * Starts false, so the form takes no space until setVisible(true) is called.
   */
  private boolean visible;
  private Text description;
  private CheckboxCombo teams;
  private Button players;
  private Button leaders;
  private Button others;
  private ImageButton save;
  private ImageButton undo;
  private RegClubPostWrapper post;

  public NewDependenceControl(Composite parent, int style)
  {
    super(parent, style);
    this.removeMargins();
    
    this.description = this.createControl(Text.class, SWT.BORDER, false, 250);
    this.description.setText(T.T("Beskrivning av relationen"));
    this.description.addModifyListener(new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent arg0)
      {
        NewDependenceControl.this.validate();
      }
    });
    
    this.createControl(CLabel.class, 0, false, 34);
    
    this.teams = this.createViewer(CheckboxCombo.class, 0, false, 200);
    this.teams.setContentProvider(new ListContentProvider());
    // The combo's collapsed text is produced from the list of checked teams; single entries use
    // the name format and may get a suffix from the decorator below.
    NameableLabelProvider labelProvider = new NameableLabelProvider("<'category.name'><'name' pre=' '><'suffix' pre=' '>", this.teams)
    {
      @Override
      public String getText(Object element)
      {
        // a list holds the checked teams and is shown as one summary text
        if(element instanceof List)
        {
          @SuppressWarnings("unchecked")
          List<Post> list = (List<Post>) element;          
          // The summary steers the user toward two teams: none checked gives a prompt, one checked
          // shows its name with a prompt for another, two or more are joined with T.and.
          if(list.isEmpty())
          {
            return T.T("Inga lag valda (tv\u00E5 lag m\u00E5ste v\u00E4ljas)");
          }
          else if(list.size() == 1)
          {
            return T.T("X och ? (v\u00E4lj ett lag till)", T.and(Util.getNamedList(list,
              "<'category.shortName'><'name' pre=' '><'suffix' pre=' '>")));
          }
          else
          {
            return T.and(Util.getNamedList(list,
              "<'category.shortName'><'name' pre=' '><'suffix' pre=' '>"));
          }
        }
        else
        {
          return super.getText(element);
        }
      }
    };
    
    labelProvider.setDecorator(new LabelDecorator()
    {
      @Override
      public String decorate(String original, Object element)
      {
        // Teams from another registration of the same name club get that registration's number
        // appended; the summary list is left undecorated.
        if(!(element instanceof List))
        {
          Post post = (Post) element;
          if(!Util.equals(post.getParent(), NewDependenceControl.this.post.getPost()))
          {
            return original + T.T(" (fr\u00E5n anm\u00E4lan X)",
              post.getParent().getName().format("<'registrationNumber'>"));
          }
        }

        return original;
      }
    });
    
    this.teams.setLabelProvider(labelProvider);
    this.teams.addCheckStateListener(new ICheckStateListener()
    {
      @Override
      public void checkStateChanged(CheckStateChangedEvent arg0)
      {
        NewDependenceControl.this.validate();
      }
    });

    this.createControl(CLabel.class, 0, false, 24);
    this.players = this.createControl(Button.class, SWT.CHECK, false);
    this.players.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        NewDependenceControl.this.validate();
      }
    });
    this.createControl(CLabel.class, 0, false).setText("/");
    this.leaders = this.createControl(Button.class, SWT.CHECK, false);
    this.leaders.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        NewDependenceControl.this.validate();
      }
    });
    this.createControl(CLabel.class, 0, false).setText("/");
    this.others = this.createControl(Button.class, SWT.CHECK, false);
    this.others.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        NewDependenceControl.this.validate();
      }
    });
    
    this.createControl(CLabel.class, 0, false, 24);
    this.save = this.createControl(ImageButton.class, 0, false);
    this.save.setImage("images/silk/disk.png");
    this.save.setEnabled(false);
    this.save.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The dependence is built from the current widget values; each checked element is a Post
        // and is wrapped as a team sub-post before being added.
        TeamDependence td = EntityFactory.construct(TeamDependenceImpl.class,
          NewDependenceControl.this.post);
        td.setDescription(NewDependenceControl.this.description.getText());
        td.setCommonPlayers(NewDependenceControl.this.players.getSelection());
        td.setCommonLeaders(NewDependenceControl.this.leaders.getSelection());
        td.setCommonOthers(NewDependenceControl.this.others.getSelection());
        for(Object o : NewDependenceControl.this.teams.getCheckedElements())
        {
          td.addTeamPost(new TeamSubPostWrapper((Post) o));
        }
        
        // The parent must be a ColumnGrid; the new DependencyControl is appended to it after the
        // existing children.
        DependencyControl dc = ((ColumnGrid) NewDependenceControl.this.getParent())
          .createControl(DependencyControl.class, 0, false);
        dc.setDependency(td);
        NewDependenceControl.this.setVisible(false);
      }
    });
    
    this.undo = this.createControl(ImageButton.class, 0, false);
    this.undo.setImage("images/silk/arrow_undo.png");
    this.undo.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        NewDependenceControl.this.setVisible(false);
      }
    });
  }
  
  @Override
  public Point computeSize(int hint, int hint2, boolean changed)
  {
    // Reporting zero size keeps the hidden form from taking space in the layout while the widget
    // itself stays in place.
    if(!this.visible)
    {
      return new Point(0, 0);
    }
    return super.computeSize(hint, hint2, changed);
  }
  
  /**
   * Collects the active teams of every registration club that shares this club's name club, so
   * dependencies can span registrations. With no registration club the combo input is left
   * unchanged.
   */
  public void setPost(RegClubPostWrapper post)
  {
    this.post = post;
    
    RegClubPostWrapper rcpw = post;
    if(rcpw.getRegClub() != null)
    {
      NameClub nc = rcpw.getRegClub().getNameClub();
      final List<Post> teamPosts = new ArrayList<>();
      for(RegistrationClub rc : nc.getRegistrationClubs())
      {
        teamPosts.addAll(rc.getPostWrapped().getTeams().without("removed").asPosts());
      }
      
      // The input list is built here and only handed to the combo inside the ASyncRunnable.
      new ASyncRunnable()
      {
        @Override
        public void run()
        {
          NewDependenceControl.this.teams.setInput(teamPosts);
        }
      };
    }
  }
  
  @Override
  public void setVisible(boolean visible)
  {
    this.visible = visible;
    // The size reported by computeSize changes with the flag, so the control three levels up is
    // laid out with this form marked as changed.
    this.getParent().getParent().getParent().layout(new Control[] { this });
    
    if(visible)
    {
      // The default text counts as non-empty for validate; selecting all of it lets typing replace
      // it at once.
      this.description.setText(T.T("Beskrivning av relationen"));
      this.description.setFocus();
      this.description.setSelection(0, T.T("Beskrivning av relationen").length());
      this.teams.setCheckedElements(new Object[0]);
      this.players.setSelection(false);
      this.leaders.setSelection(false);
      this.others.setSelection(false);
      this.validate();
    }
  }
  
  private void validate()
  {
    // Example: with the default description, two teams checked and only leaders ticked, save is
    // enabled; unticking leaders disables it again.
    if(!this.description.getText().isEmpty() && this.teams.getCheckedElements().length > 1)
    {
      if(!this.players.getSelection()
          && !this.leaders.getSelection()
          && !this.others.getSelection())
      {
        this.save.setEnabled(false);
      }
      else
      {
        this.save.setEnabled(true);
      }
    }
    else
    {
      this.save.setEnabled(false);
    }
  }
}
