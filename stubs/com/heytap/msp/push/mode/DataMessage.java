// Stand-in for Heytap push's DataMessage: a message the push service hands to the app.
package com.heytap.msp.push.mode;

public class DataMessage {
}
