/*
 * Stand-in for the Ggee SDK's network failure, which is not rebuilt here.
 */
package com.norratro.network;

public class GgeeNetworkException extends Exception {
}
