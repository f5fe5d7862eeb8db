package sms

/** EventBus event: a one-time code read from an SMS. */
class SmsCodeParsedEvent(val code: String)
