// Stand-in for the host's parsed User-Agent of a request; its text form is the header as sent.
package com.adventnet.iam.security;

public class UserAgent {

    private final String header;

    public UserAgent(String header) {
        this.header = header == null ? "" : header;
    }

    @Override
    public String toString() {
        return header;
    }
}
