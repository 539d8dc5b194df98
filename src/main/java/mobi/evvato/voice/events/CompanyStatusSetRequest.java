/*
 * Bus event holding a company id and an online flag, both set once by the constructor and read
 * through two getters; no setters exist.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * Sets the operator's online state for one company.
 */
public class CompanyStatusSetRequest implements Bus.Event {

    private String companyId;
    private boolean online;

    public CompanyStatusSetRequest(String companyId, boolean online) {
        this.companyId = companyId;
        this.online = online;
    }

    public String getCompanyId() {
        return companyId;
    }

    public boolean isOnline() {
        return online;
    }
}
