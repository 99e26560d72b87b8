/* Stand-in for the JSR-120 (Wireless Messaging) API, which no registry serves: the members the game calls. */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
