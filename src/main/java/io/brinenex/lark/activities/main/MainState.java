/*
 * Enumerates four named states: loading, ready, recording and sending.
 */
package io.brinenex.lark.activities.main;

public enum MainState
{
    LOADING,
    READY,
    RECORDING,
    SENDING
}
