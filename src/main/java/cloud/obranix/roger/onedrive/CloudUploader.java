/*
 * Declares the contract for sending a JobFile to a cloud store and reporting either the resulting
 * CloudServiceItem or an ErrorCode through callbacks.
 */
package cloud.obranix.roger.onedrive;

import cloud.obranix.roger.model.CloudServiceItem;
import cloud.obranix.roger.model.JobFile;
import cloud.obranix.roger.notification.ErrorCode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Interface for implementing different cloud upload logic
 */
public interface CloudUploader {

    void upload(JobFile jobFile, Function1<? super CloudServiceItem, Unit> onSuccess, Function1<? super ErrorCode, Unit> onError);
}
