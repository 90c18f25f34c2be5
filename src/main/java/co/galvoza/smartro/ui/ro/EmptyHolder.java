/*
 * Declares an empty package-private class with no members or behaviour.
 */
package co.galvoza.smartro.ui.ro;

class EmptyHolder {
}
