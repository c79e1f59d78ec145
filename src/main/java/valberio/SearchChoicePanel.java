/*
 * Filters a choice list by a search field. On each key release the lower-cased query is rewritten
 * by rules into a lenient regex. Each choice whose lower-cased text matches it stays in the panel,
 * and the others are removed.
 */
package valberio;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SearchChoicePanel<T> extends ChoicePanel<T> {

    /**
     * Starts equal to the pattern of an empty query, so an empty field changes nothing.
     */
    private String compiledSearchString = ".*.*";
    /**
     * Each pair is a regex and its replacement, applied in order. Similar spellings become
     * alternations, a space becomes optional whitespace, and a letter followed by a digit gains
     * optional whitespace between them. So m1 becomes .*m\s*1.* and matches m 1.
     */
    private static String[] [] rules = new String [] [] {            
            {"(sch|ch|sh|s|ss|c|z|ck|k|kk)", "(sch|ch|sh|s|ss|c|z|ck|k|kk)"},
            {"(ü|u)", "(ü|u)"},
            {"(ö|ø|o)", "(ö|ø|o)"},
            {"(ä|a|æ|å|aa|ae)", "(ä|a|æ|å|aa|ae)"},
            {"(w|v)", "(w|v)"},
            {"\\s", "\\\\s*"},
            {"([a-zåäö])(\\d)", "$1\\\\s*$2"},
            {"(d|b|t)", "(d|b|t)"},
            {"(ht|th)", "(ht|th)"},
    };

    public SearchChoicePanel(String searchString) {
        super(false, true);
        
        JLabel label = new JLabel(searchString, SwingConstants.RIGHT);
        label.setIcon(new ImageIcon("images/valberio/search.png"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(5,5,5,5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(label, gbc);
        
        final JTextField searchText = new JTextField();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 2.0;
        gbc.insets = new Insets(5,5,5,5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(searchText, gbc);
        
        searchText.addKeyListener(new KeyAdapter() {            
            public void keyReleased(KeyEvent e) {
                setSearchString(searchText.getText());
            }
        });        
    }
    
    private void setSearchString(String search) {
        search = search.toLowerCase(); 
        for (String [] rule : rules) {
            search = search.replaceAll(rule[0], rule[1]);
        }
        
        if((".*"+search+".*").equals(compiledSearchString))
            return; // Unmodified
        
        compiledSearchString = ".*"+search+".*";
        for (Component c : choices) {
            Choice<T> choice = (Choice<T>)c;
            if (choice.getText().toLowerCase().matches(compiledSearchString)) {                
                // Container.add moves an already present child to the end, so the shown choices
                // keep the order of choices.
                panel.add(c);
            } else {
                panel.remove(c);
            }
        }
        refreshSelection();
        panel.getParent().validate();
        panel.repaint();
    }    
    
}
