/*
 * Names the supported rule sets; all() returns a new array of the seven in declaration order.
 */
package app.chess;

public enum Variant {
    Standard,
    Chess960,
    ThreeCheck,
    KingOfTheHill,
    Horde,
    Crazyhouse,
    Antichess;

    public static final Variant[] all() {
        return new Variant[]{Standard, Chess960, ThreeCheck, KingOfTheHill, Horde, Crazyhouse, Antichess};
    }
}
