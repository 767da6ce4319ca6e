package ixlario;

/**
 * What the running Task is doing, so doInBackground knows which output lines to look for and
 * done() knows what to restore; NONE between runs.
 */
public enum Action_suffix {
    NONE,
    CHECK_DFU_SUFFIX,
    ADD_DFU_SUFFIX
}
