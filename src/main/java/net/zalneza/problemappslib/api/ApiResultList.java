/*
 * Request body for one results upload: a version and a user id, followed by one Entry per problem
 * with the fields as named.
 */
package net.zalneza.problemappslib.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload of problem results; Gson writes the fields in snake case (ProblemAppsApiManager).
 */
public final class ApiResultList {
    public int version;
    public String uid;
    /**
     * Final, so callers add entries to this one list.
     */
    public final List<Entry> results = new ArrayList<>();

    /**
     * One solved or failed problem, kept as one JSON line until it is sent.
     */
    public static final class Entry {
        public int appVersion;
        public int pid;
        public int playerElo;
        public int problemElo;
        public int totalPuzzles;
        public int win;
    }
}
