/*
 * Plain mutable holder for polT, polC, lastT, lastC, a session id and two int values, app and
 * appNoBio. It has no logic or validation: each field has a getter and setter, and toString
 * renders every field.
 */
package id.aera.sdk.core;

public class DPol {

    /**
     * Boxed types start as null, so their getters can return null and callers that unbox them must
     * check first; app and appNoBio are primitives that start at 0.
     */
    private Long polT;
    private Integer polC;
    private Long lastT;
    private Integer lastC;

    private String sid; //session id

    private int app;
    private int appNoBio;

    /**
     * Null fields print as "null", and sid is shown in single quotes.
     */
    @Override
    public String toString() {
        return "DPol{" +
                "polT=" + polT +
                ", polC=" + polC +
                ", lastT=" + lastT +
                ", lastC=" + lastC +
                ", sid='" + sid + '\'' +
                ", app=" + app +
                ", appNoBio=" + appNoBio +
                '}';
    }

    public int getApp() {
        return app;
    }

    public int getAppNoBio() {
        return appNoBio;
    }

    public Integer getLastC() {
        return lastC;
    }

    public Long getLastT() {
        return lastT;
    }

    public Integer getPolC() {
        return polC;
    }

    public Long getPolT() {
        return polT;
    }

    public String getSid() {
        return sid;
    }

    public void setApp(int app) {
        this.app = app;
    }

    public void setAppNoBio(int appNoBio) {
        this.appNoBio = appNoBio;
    }

    public void setLastC(Integer lastC) {
        this.lastC = lastC;
    }

    public void setLastT(Long lastT) {
        this.lastT = lastT;
    }

    public void setPolC(Integer polC) {
        this.polC = polC;
    }

    public void setPolT(Long polT) {
        this.polT = polT;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
