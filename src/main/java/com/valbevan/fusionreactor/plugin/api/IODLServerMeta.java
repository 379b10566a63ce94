package com.valbevan.fusionreactor.plugin.api;

import java.util.List;

/**
 * The license server's address and the messages it last sent about the license.
 */
public interface IODLServerMeta {
    List<IMetaInfo> getMeta();

    /**
     * useHttp selects which scheme the returned address uses.
     */
    String getUrl(boolean useHttp);
}
