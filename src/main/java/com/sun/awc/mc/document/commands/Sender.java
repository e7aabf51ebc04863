/*
 * Lets a command being performed send further commands, such as error replies, back to its peer.
 */
package com.sun.awc.mc.document.commands;

import java.io.IOException;

public interface Sender {
    public void send(Command cmd) throws IOException;
}
