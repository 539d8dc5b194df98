// Stand-in for liblinphone's SubscriptionState (SIP/VoIP engine): a type that only appears in listener signatures.
package org.linphone.core;

public enum SubscriptionState {
}
