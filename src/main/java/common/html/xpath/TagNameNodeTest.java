/*
 * Declares an empty public class with no fields or methods.
 */
package common.html.xpath;

public class TagNameNodeTest
{
}
