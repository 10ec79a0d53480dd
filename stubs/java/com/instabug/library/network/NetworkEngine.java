// Stand-in for the Instabug SDK (not served here): the engine a request is sent with; no member of it is called.
package com.instabug.library.network;

public interface NetworkEngine {
}
