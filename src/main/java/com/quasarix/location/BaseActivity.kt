package com.quasarix.location

import androidx.appcompat.app.AppCompatActivity

/** Common superclass of the app's screens; they need nothing beyond [AppCompatActivity]. */
open class BaseActivity : AppCompatActivity()
