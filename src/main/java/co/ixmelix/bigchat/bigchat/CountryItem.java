/*
 * Holds one country's name, code and locale as public fields, which CountryAdapter reads directly.
 */
package co.ixmelix.bigchat.bigchat;

public class CountryItem {
    public String name;
    public String code;
    public String locale;
}
