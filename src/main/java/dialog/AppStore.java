/*
 * Lists four store constants with no fields or behaviour of their own.
 */
package dialog;

public enum AppStore
{
    GOOGLE,
    AMAZON,
    HUAWEI,
    SAMSUNG
}
