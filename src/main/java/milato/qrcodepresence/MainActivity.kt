package milato.qrcodepresence

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Screen that keeps the client and terminal settings, stores each scanned badge as a pending file
 * and uploads all pending files after every scan.
 */
class MainActivity : ComponentActivity() {

    private var client = ""
    private var terminal = ""
    private lateinit var licence: String
    private lateinit var lbDialogLicence: TextView
    private lateinit var lbDialogTerminal: TextView
    private lateinit var tvClient: TextView
    private lateinit var tvTerminal: TextView
    private lateinit var inMemoryTextView: TextView  // TextView for displaying the number of records not yet sent
    private lateinit var startScanButton: Button
    private var clientHttp = OkHttpClient()  // Declare once

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // UI elements
            setContentView(R.layout.activity_main)
            lbDialogLicence = findViewById(R.id.lb_dialog_licence)
            lbDialogTerminal = findViewById(R.id.lb_dialog_terminal)
            tvClient = findViewById(R.id.tv_client)
            tvTerminal = findViewById(R.id.tv_terminal)
            inMemoryTextView = findViewById(R.id.tv_in_memory)
            startScanButton = findViewById(R.id.start_scan_button)

            // Display the number of records not yet sent
            getPointagesInMemory()

            // Initialize the button to start the QR Code scanning activity
            initButtonClickListener()

            // Set up listeners for dialog to edit licence
            showEditLicenceDialog()

            // Set up listeners for dialog to edit terminal
            showEditTerminalDialog()

            // Retrieve Client from the file
            try {
                // These files are read only here, once per onCreate; a missing file leaves the
                // value empty.
                val file = File(filesDir, "client.par")
                if (file.exists()){
                    client = file.readText()
                    tvClient.text = client
                }
                // Retrieve Terminal from the file
                val fileTerminal = File(filesDir, "terminal.par")
                if (fileTerminal.exists()){
                    terminal = fileTerminal.readText()
                    tvTerminal.text = terminal
                }
            } catch (e: IOException) {
                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ActivityResultLauncher to handle the result from ScanQrCodeActivity
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Retrieve the scanned QR code and lat/lon from the result Intent
                val qrCode = result.data?.getStringExtra("qr_code_key")
                // Missing extras give 0.0; a null result Intent gives null for all three values,
                // and then storeAndSendPunches does nothing.
                val lat= result.data?.getDoubleExtra("lat_key",0.0)
                val lon= result.data?.getDoubleExtra("lon_key",0.0)
                storeAndSendPunches(qrCode, lat, lon)
            } else {
                // Any non-OK result, including leaving the scanner without a scan, shows this
                // message.
                Toast.makeText(applicationContext, "Application configurée", Toast.LENGTH_LONG).show()
            }
        }

    // Function to store the scanned QR code and send pending records
    private fun storeAndSendPunches(data: String?, lat:Double?, lon:Double?) {
        data?.let {
            //Ponctuation in file
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            val currentDateTime = sdf.format(Date())
            // Each punch is stored as an empty-payload file whose name is the whole upload query
            // plus ".txt". Uri.encode escapes '&' and '=' in client, terminal and badge so they
            // cannot split the query; lat and lon are written as plain doubles.
            val filename= "client=${Uri.encode(client)}&terminal=${Uri.encode(terminal)}&badge=${Uri.encode(data)}&timestamp=$currentDateTime&lat=$lat&lon=$lon.txt"
            openFileOutput(filename, MODE_PRIVATE).use {
                it.write("pointage".toByteArray())
            }
            // Search for unsent files
            // All the files where extension is .txt
            val dirFiles = applicationContext.filesDir
            // Loop over all local files == pending datas to be sent
            for (xFile in dirFiles.list()!!) {
                if (xFile.endsWith(".txt")) {
                    // Try to send it
                    sendToServer(xFile)
                }
            }
            Toast.makeText(applicationContext,"Pointage enregistré",Toast.LENGTH_LONG).show()
        }
    }

    private fun sendToServer(strFile: String) {
        // Drops the 4-character ".txt" suffix, so
        // "client=A&terminal=T&badge=B&timestamp=…&lat=1.5&lon=2.5.txt" becomes the query ending
        // in "&lon=2.5".
        val query=strFile.substring(0, strFile.length-4)
        val urlServer = "http://www.pointage.example:5051/SoftyPlanning/ReqTraitementPointage?" +
                query + "&modepointage=4"
        val request = Request.Builder()
            .url(urlServer)
            .build()
        // Callbacks run on an OkHttp background thread, which is why every view update below goes
        // through runOnUiThread.
        clientHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    getPointagesInMemory()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The file is deleted only on a 2xx response; on failure or any other status
                    // it stays and is retried after the next scan.
                    applicationContext.deleteFile(strFile)
                }
                response.close()
                // Each request refreshes the counter when it finishes, so the shown count settles
                // only after the last pending request returns.
                runOnUiThread {
                    getPointagesInMemory()
                }
            }
        })
    }

    private fun getPointagesInMemory(){
        val dirFiles = applicationContext.filesDir
        // Init local files number
        var nFilesNotSent = 0
        // Loop over all local files == pending datas to be sent
        for (xFile in dirFiles.list()!!) {
            if (xFile.endsWith(".txt")) {
                // Increment number of local file to indicate the number of datas to be uploaded
                nFilesNotSent++
            }
        }
        // The count includes the punch just stored until its request succeeds.
        inMemoryTextView.text = nFilesNotSent.toString()
    }

    // Function to show a dialog for editing the licence
    private fun showEditLicenceDialog() {

        lbDialogLicence.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.edit_licence_layout, null)
            val editText  = dialogLayout.findViewById<EditText>(R.id.et_licence)

            with(builder) {
                setTitle("Entrez votre licence")
                setPositiveButton("OK") { _, _ ->
                    licence = editText.text.toString()
                    // Get Client from Licence
                    getClientFromLicence()
                }
                setNegativeButton("Cancel") { _, _ ->}
                setView(dialogLayout)
                    show()
            }
        }
    }

    private fun getClientFromLicence(){
        try{
            // Quotes in the licence are doubled so it stays inside the SQL literal
            val url = "http://www.pointage.example:5051/SoftyPlanning/ReqGetData?databaseName=MilaTo" +
                    "&sql=select client_id from licence where licence_key='" +
                    licence.replace("'", "''") + "' and logiciel = 'QrCodePresence'"
            val request = Request.Builder()
                .url(url)
                .build()
            clientHttp.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            // A null body throws here and ends in the catch below, like any parse
                            // error.
                            val responseBody = response.body!!
                            val content: String = responseBody.string()
                            responseBody.close()
                            if (content.contains("ClientId")) {
                                // Takes the text between the first ':' and the next '}', e.g.
                                // {"ClientId":42} gives "42". A body with no ':' throws here and
                                // is reported by the catch below.
                                val client = content.split(":")[1].split("}")[0]
                                this@MainActivity.client = client
                                // An empty parsed client is kept in memory but not written, which
                                // leaves scanning blocked.
                                if ( this@MainActivity.client != "") {
                                    // Update the UI
                                    runOnUiThread {
                                        tvClient.text = client
                                    }
                                    // Write the Client to a file
                                    openFileOutput("client.par", MODE_PRIVATE).use {
                                        it.write( this@MainActivity.client.toByteArray())
                                    }
                                }
                                runOnUiThread {
                                    Toast.makeText(applicationContext,"Licence enregistrée", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // Clear the client
                                this@MainActivity.client = ""
                                // Display alert
                                runOnUiThread {
                                    Toast.makeText(applicationContext,"Licence incorrecte", Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (ex: Exception){
                            runOnUiThread {
                                Toast.makeText(applicationContext,ex.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            })
        } catch (ex: IOException){
            Toast.makeText(applicationContext,ex.message,Toast.LENGTH_LONG).show()
        }
    }

    // Function to show a dialog for editing the terminal
    private fun showEditTerminalDialog() {

        lbDialogTerminal.setOnClickListener {

            // Update Terminal when value is typed
            val builder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.edit_terminal_layout, null)
            val editText  = dialogLayout.findViewById<EditText>(R.id.et_terminal)
            with(builder) {
                setTitle("Définissez votre Terminal")
                setPositiveButton("OK") { _, _ ->
                    terminal  = editText.text.toString()
                    // The field is set even when the input is empty, so an empty entry blocks
                    // scanning until a terminal is typed again; only non-empty values are shown
                    // and saved.
                    if (terminal != "") {
                        tvTerminal.text = terminal
                        // Write the Terminal to a file
                        openFileOutput("terminal.par", MODE_PRIVATE).use {
                            it.write(terminal.toByteArray())
                        }
                    }

                }
                setNegativeButton("Cancel") { _, _ ->}
                setView(dialogLayout)
                show()
            }
        }
    }

    // Initialize button click listeners
    private fun initButtonClickListener() {
        startScanButton.setOnClickListener {
            // Scanning needs both a non-empty client and terminal, since both go into every punch
            // query.
            if (client == "")
                Toast.makeText(applicationContext, "Veuillez entrer votre licence",Toast.LENGTH_LONG).show()
            else if (terminal == "")
                Toast.makeText(applicationContext, "Veuillez définir votre terminal",Toast.LENGTH_LONG).show()
            else {
                // Launch the ScanQrCodeActivity for result
                val intent = Intent(this, ScanQrCodeActivity::class.java)
                // Start the activity for result
                resultLauncher.launch(intent)
            }
        }
    }
}
