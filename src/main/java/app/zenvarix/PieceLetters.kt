/*
 * Replaces the English piece letters B, N, R, Q, K and the capture sign x in a SAN string with a
 * per-language table, leaving other characters unchanged.
 */
package app.zenvarix

import java.util.Locale

/** Utility to translate the piece letters of SAN moves from English to another language. */
object PieceLetters {
		/**
		 * Returns six replacements in the order of "BNRQKx", or null when the language has no
		 * table.
		 */
		fun lettersFor(lang:String):Array<String>? {
            return when(lang){

                    "fr"-> arrayOf("F", "C", "T", "D", "R", "x")
                    "de"-> arrayOf("L", "S", "T", "D", "K", "x")
                    "ru"-> arrayOf("C", "\u041a", "\u041b", "\u0424", "\u041ap", ":")
                else ->
                    null
            } // en ok
        }

		fun translate(piecesSan:String, language:String?):String {
			var lang = language;
            if(lang==null || lang.length<2)
                lang = "en";
            // Only the first two letters count, lowercased, so "FR_ca" picks the French table.
            lang = lang.substring(0,2).lowercase(Locale.getDefault())
			var pieces = lettersFor(lang) ?: return piecesSan
			var result = StringBuilder(8);
			piecesSan.forEach {
				// For example, "Nxe5" in German becomes "Sxe5", since N maps to index 1.
				val x = "BNRQKx".indexOf(it)
				result.append(if(x>=0) pieces[x].toString() else it.toString())
			}

			return result.toString();
		}
}
