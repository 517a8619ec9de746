package app.chess

/** Chess move from a (column, row) square to another, with an optional score. */
open class Move(
	@JvmField var fromCol:Byte = 0,
	@JvmField var fromRow:Byte = 0,

	@JvmField var toCol:Byte = 0,
	@JvmField var toRow:Byte = 0,

	/** Optional score, shown by [toString] when positive. */
	@JvmField var score:Int = 0) {

	/** Promotion piece code, 0 for none; applyMove uses it when its own argument is 0 or less. */
	@JvmField var promotion:Int = 0


	/**
	 * Int values are narrowed with toByte, so anything outside -128..127 wraps; for example, 200
	 * becomes -56.
	 */
	constructor(fromCol:Int, fromRow:Int, toCol:Int, toRow:Int,
                score:Int = 0) : this(
                fromCol.toByte(), fromRow.toByte(),
                toCol.toByte(), toRow.toByte(), score)

	override fun equals(other:Any?):Boolean {
		if(this === other) {
			return true
		} else if(javaClass != other?.javaClass) {
			return false
		}
		val move:Move = other as Move
		if(fromCol != move.fromCol) {
			return false
		} else if(fromRow != move.fromRow) {
			return false
		} else if(toCol != move.toCol) {
			return false
		} else if(toRow != move.toRow) {
			return false
		} else if(score != move.score) {
			return false
		}
		return true
	}
    /**
     * This uses the same five fields as equals, so equal moves always share a hash.
     */
    override fun hashCode():Int =
            31 * (31 * (31 * (31 * fromCol + fromRow) + toCol) + toRow) + score
	override fun toString():String {
		var str:String = "(${fromCol}, ${fromRow}) -> (${toCol}, ${toRow})"
		// A score of zero or below is left out of the text.
		if(score > 0) {
			str += " [$score]"
		}
		return str
	}

	companion object MoveCompanion
}
