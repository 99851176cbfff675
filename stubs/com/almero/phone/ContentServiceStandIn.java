// Stand-in for the phone's content service (binder "content"): its list of sync adapters, which is the
// one given to Robolectric's ContentResolver.setSyncAdapterTypes.
package com.almero.phone;

import android.content.ContentResolver;
import android.content.IContentService;
import android.content.SyncAdapterType;

public class ContentServiceStandIn extends IContentService.Default {
    @Override
    public SyncAdapterType[] getSyncAdapterTypes() {
        return ContentResolver.getSyncAdapterTypes();
    }
}
