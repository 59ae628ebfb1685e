/*
 * Shows the details of one transaction passed as a JSON string in the "transaction" extra and
 * decoded with Gson. The stored locale picks English or Arabic names for service and department
 * and sets the alignment of the invoice, date and amount fields. The remaining fields are filled
 * the same way for every locale.
 */
package com.dalralio.altwarcentre.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.models.Transaction
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.google.gson.Gson

class TransactionDetailsActivity : AppCompatActivity() {

    /**
     * Placeholder instance; onCreate replaces it with the decoded transaction before any view is
     * filled.
     */
    var transaction: Transaction = Transaction()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.title= resources.getString(R.string.transactions)
        setSupportActionBar(findViewById(R.id.toolbar))

        val transactionString = intent.getStringExtra("transaction")
        // Gson fills the object through Transaction's no-argument constructor, so fields absent
        // from the JSON keep that constructor's defaults.
        transaction = Gson().fromJson(transactionString, Transaction::class.java)

        val prefs: SharedPreferences = PreferenceHelper.defaultPrefs(applicationContext)
        // Only the exact stored value "en" (also the default when unset) picks English names and
        // right alignment; any other value, e.g. "ar", picks the Arabic names and left alignment.
        if (prefs.getString("LOACLE", "en").equals("en")){
            findViewById<TextView>(R.id.tvInvoiceNo).gravity= Gravity.RIGHT
            findViewById<TextView>(R.id.tvDate).gravity= Gravity.RIGHT
            findViewById<TextView>(R.id.tvAmount).gravity= Gravity.RIGHT
            // If a name field is null, toString() shows the text "null".
            findViewById<TextView>(R.id.tvService).text = transaction.eServiceName.toString()
            findViewById<TextView>(R.id.tvDepartment).text = transaction.eDepartmentName.toString()
        }
        else{
            findViewById<TextView>(R.id.tvInvoiceNo).gravity= Gravity.LEFT
            findViewById<TextView>(R.id.tvDate).gravity= Gravity.LEFT
            findViewById<TextView>(R.id.tvAmount).gravity= Gravity.LEFT
            findViewById<TextView>(R.id.tvService).text = transaction.serviceNameArabic.toString()
            findViewById<TextView>(R.id.tvDepartment).text = transaction.departmentNameArabic.toString()
        }
        findViewById<TextView>(R.id.tvInvoiceNo).text = transaction.invoiceId.toString()
        findViewById<TextView>(R.id.tvDate).text = transaction.dateCreated
        findViewById<TextView>(R.id.tvAmount).text = transaction.amount
        findViewById<TextView>(R.id.tvCounter).text = transaction.counterName.toString()
        // Only the exact value "CashPayment" shows the cash label; any other value, including
        // null, shows the e-dirham label.
        findViewById<TextView>(R.id.tvPaymentType).text = if(transaction.paymentType.equals("CashPayment")) resources.getString(R.string.cash_payment) else resources.getString(R.string.e_dirham)
        // The three name parts are joined with single spaces, so an empty middle name leaves a
        // double space between first and last name.
        findViewById<TextView>(R.id.tvServedBy).text = transaction.userFName+" "+transaction.userMName+" "+transaction.userLName
    }
}
