package com.bellezo.vpn.prototype.core

/** States of the connection state machine, derived from one [ConnectionStatus]. */
enum class ConnState { NOT_LOGGED_IN, NO_LINE, DISCONNECTED, CONNECTING, CONNECTED, ERROR }
