package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

/**
 * The license request's section on the network.
 */
public interface INetworkDataProvider extends IDataProvider {
}
