package io.lornelix.hive;

/**
 * Where the node hands the SQL front end its link to the master and its authentication.
 */
public final class MasterHook {

    private static final MasterHook INSTANCE = new MasterHook();

    private volatile IMasterLink link;
    private volatile IAuthentication authentication;

    private MasterHook() {
    }

    public static MasterHook getInstance() {
        return INSTANCE;
    }

    public IMasterLink getLink() {
        return link;
    }

    public void setLink(IMasterLink link) {
        this.link = link;
    }

    public IAuthentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(IAuthentication authentication) {
        this.authentication = authentication;
    }
}
