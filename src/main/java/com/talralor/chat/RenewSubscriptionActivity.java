package com.talralor.chat;

// The same screen as SubscribeActivity; its title "Renovar suscripción" comes from the manifest.
public class RenewSubscriptionActivity extends SubscribeActivity {
}
