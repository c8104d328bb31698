package elnevo.interred.de.apppublishing.exceptions

/** A request that the server answered with an error; code is its HTTP status, 417 for a connection failure, -1 if unknown. */
class ServerErrorException(val code: Int = -1) : Exception("Server error $code")
