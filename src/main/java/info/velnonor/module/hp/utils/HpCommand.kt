package info.velnonor.module.hp.utils

/**
 * The printer commands a page sends as "hpPrinterEvent:<name>"; HpPrinterService runs each one.
 */
enum class HpCommand {
    HP_PRINTER_PRINT,
    HP_PRINTER_SCAN,
    HP_PRINTER_COPY,
    HP_PRINTER_QUICK_COPY,
    HP_PRINTER_QUICK_SCAN,
    HP_PRINTER_DEVICE_INFO
}
