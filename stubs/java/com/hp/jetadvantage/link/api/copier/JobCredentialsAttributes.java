// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.copier), which is not
// served: JobCredentialsAttributes, only the type the app names (CopyCapabilities).
package com.hp.jetadvantage.link.api.copier;

public class JobCredentialsAttributes {

    public enum PasswordType {
    }
}
