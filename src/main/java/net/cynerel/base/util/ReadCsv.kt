package net.cynerel.base.util

import android.content.Context

import au.com.bytecode.opencsv.CSVReader

import java.io.IOException
import java.io.InputStreamReader

/**
 * Reads "price point,CPM" rows from an asset. Rows that do not parse are skipped, and a missing
 * file gives an empty map.
 */
fun readCsvWithOpenCSV(context: Context, fileName: String): Map<String, Double> {
    val map = HashMap<String, Double>()
    try {
        CSVReader(InputStreamReader(context.assets.open(fileName))).use { reader ->
            var row = reader.readNext()
            while (row != null) {
                val cpm = row.getOrNull(1)?.trim()?.toDoubleOrNull()
                if (cpm != null) {
                    map[row[0].trim()] = cpm
                }
                row = reader.readNext()
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return map
}
