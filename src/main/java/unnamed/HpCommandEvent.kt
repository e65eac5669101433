/*
 * Carries a printer command name as raw text, which HpPrinterController parses into HpCommand.
 */
package unnamed

class HpCommandEvent(val hpCommand: String)
