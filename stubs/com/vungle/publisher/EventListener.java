// Stand-in for the Vungle video ad SDK's event listener; the stand-in SDK sends no event.
package com.vungle.publisher;

public interface EventListener {
}
