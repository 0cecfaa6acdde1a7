/*
 * Enumerates four message kinds, with no attached values or behavior.
 */
package unnamed;

public enum NoxMessageType {
    NoxData,
    NoxCmd,
    NoxConsole,
    NoxC1Adc,
}
