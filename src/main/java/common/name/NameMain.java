/*
 * Console entry point that attaches a console log handler and prints a sample string formatted by
 * a Format whose every key lookup returns the same fixed text.
 */
package common.name;

import common.log.ConsoleLoggaHandler;
import common.log.Logga;

public class NameMain {

    public static void main(String[] args) {
        Logga.get().addHandler(new ConsoleLoggaHandler());

        Format f = new Format() {
            @Override
            public String get(String key) {
                return "<'key'>";
            }
        };

        System.out.println(f.format("hejsan <*'format' source='source'*>"));
    }

}
