package nz.co.solrovik.common.ui.contract

/**
 * This is the base marker interface of all view classes used to define the UI handling. The
 * presenters only depend on these as they are not aware of the type of class that implement them.
 */

interface MvpView {
}
