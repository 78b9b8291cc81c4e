/*
 * Tests whether one character may appear in a class name, rejecting dots and accepting slashes in
 * any position.
 */
package com.dorbevel;

public class ClassNameChars {
   public static boolean isNameCharacter(char c, boolean first) {
      boolean result = false;
      if (c != '.' && (c == '/' || (first ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)))) {
         result = true;
      }

      return result;
   }
}
