package com.alsator.p865.valueObjects;

/**
 * Uploads the file at the upload path. The reply is an FTResponseResource.
 */
public class RequestResourceUpload extends RequestBaseFile
{
}
