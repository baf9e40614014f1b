package unnamed;

/** Thrown by a switch that matched none of its branches. */
public final class UnmatchedBranchException extends RuntimeException {
}
