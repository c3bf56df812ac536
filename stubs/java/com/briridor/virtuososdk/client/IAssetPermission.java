// Stand-in for the Virtuoso download SDK's client type IAssetPermission: the backplane's answer
// stored with an asset.
package com.briridor.virtuososdk.client;

import java.io.Serializable;

public interface IAssetPermission extends Serializable {
}
