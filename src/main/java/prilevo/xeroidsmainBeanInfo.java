/*
 * Declares an empty public class with no fields or methods.
 */
package prilevo;

public class xeroidsmainBeanInfo {
}
