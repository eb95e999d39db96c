/*
 * Stand-in device (not the real PLC): answers one kind of request from the device's state. args
 * is the request's argument value as the application sent it; a null answer means none is sent.
 */
package device;

import unnamed.Reply;

public interface DeviceHandler
{
    Reply handle(DeviceState state, Object args) throws Exception;
}
