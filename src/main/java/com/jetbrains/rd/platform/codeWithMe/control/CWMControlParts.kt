package com.jetbrains.rd.platform.codeWithMe.control

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.reactive.ViewableSet
import net.miginfocom.swing.MigLayout
import javax.swing.JLabel
import javax.swing.JPanel

/** The session control's panel, laid out by [layout]. */
class CWMControlPanel(val control: CWMControl, layout: MigLayout) : JPanel(layout)

/** One circle a user of the session, with the user's initial; shown while the session has users. */
class CWMCirclesPane {
  val view: JPanel = JPanel(MigLayout("insets 0, gap 2"))

  fun show(userManager: UserManager) {
    view.removeAll()
    for (user in userManager.users) {
      view.add(JLabel(user.name.take(1).uppercase()).apply { toolTipText = user.name })
    }
    view.revalidate()
    view.repaint()
  }

  fun hide() {
    view.removeAll()
    view.revalidate()
    view.repaint()
  }
}

/** Shows the control's circles while the session has users, and hides them when the last one leaves. */
class CWMControlUsersObserver(private val userManager: UserManager, private val control: CWMControl) : (ViewableSet.Event<RdUserModel>) -> Unit {
  override fun invoke(event: ViewableSet.Event<RdUserModel>) {
    if (userManager.users.isEmpty()) control.hideCircle() else control.showCircle(userManager)
  }
}
