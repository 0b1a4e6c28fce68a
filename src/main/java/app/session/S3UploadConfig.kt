/*
 * Holds an upload URL, form fields and an optional expected status.
 */
package app.session

data class S3UploadConfig(val url:String, val formFields:Map<String,String>, val successActionStatus:Int?)
