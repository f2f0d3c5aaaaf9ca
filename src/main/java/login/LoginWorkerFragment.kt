/*
 * Holds a LoginModel in a fragment whose instance is retained, so the model and its running task
 * outlive the recreation of the activity.
 */
package login

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * A retained fragment without a view that keeps the sign-in running across a screen rotation.
 */
class LoginWorkerFragment : Fragment() {
    val model = LoginModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }
}
