/*
 * User type that adds nothing beyond ThingUtil's static helpers.
 */
package ants.core;

public class User extends ThingUtil {
}
