package net.galvalor.brecher_trainers.skin;

/** Resolution status for trainer skin assignments. */
public enum ResolutionStatus {
    /** Successfully resolved a skin. */
    READY,
    /** Fetch in progress. */
    PENDING,
    /** Transient failure; retrying allowed. */
    TRANSIENT_FAILURE,
    /** Skin source not found. */
    NOT_FOUND,
    /** Declared empty skin assignment. */
    EMPTY
}
