package app.chess;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AnnotatedMove extends Move {
    public int nag;
    public String comment;

    public AnnotatedMove() {
        // nag starts at 0 and comment at null until assigned.
        super((byte)0, (byte)0, (byte)0, (byte)0, 0, 31, (DefaultConstructorMarker)null);
    }
}
