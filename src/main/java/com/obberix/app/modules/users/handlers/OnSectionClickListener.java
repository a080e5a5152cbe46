/*
 * Click callback with no-op handlers, one of which receives the clicked Section.
 */
package com.obberix.app.modules.users.handlers;

import com.obberix.application.fieldeditor.Section;

public class OnSectionClickListener {
    public void onClick(){}

    public void onClick(final Section section) {}
}
