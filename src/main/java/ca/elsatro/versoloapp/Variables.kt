package ca.elsatro.versoloapp

/**
 * Starts empty. The accessors add nothing beyond plain storage.
 */
class Variables {
    // Holds global variables, such as the active FMID

    var globalActiveFMID:String = ""
        get() = field
        set(value){
            field = value
        }

}
