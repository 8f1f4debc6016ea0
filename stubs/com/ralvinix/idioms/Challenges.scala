// Stand-in for the maker's idioms module, which no registry serves: the Challenge result type
// (scalaz's disjunction) and the few helpers this library calls on it.
package com.ralvinix.idioms

import scala.util.{Failure, Success, Try}
import scalaz.{-\/, \/, \/-}

object Challenges extends ChallengeSyntax {

  type Challenge[+E, +A] = E \/ A

  def Ok[A](value: A): Challenge[Nothing, A] = \/-(value)

  def Error[E](error: E): Challenge[E, Nothing] = -\/(error)

  class ChallengeOps[A](value: A) {
    def asSuccess[E]: Challenge[E, A] = \/-(value)

    def asError[B]: Challenge[A, B] = scalaz.-\/(value)

    def -\/[B]: Challenge[A, B] = asError[B]
  }

  object challenge extends ChallengeSyntax {
    implicit def ToChallengeOps[A](value: A): ChallengeOps[A] = new ChallengeOps(value)
  }

  implicit class OptionToChallenge[A](option: Option[A]) {
    def asChallenge[E](error: => E): Challenge[E, A] = option.fold[Challenge[E, A]](-\/(error))(\/-(_))
  }

  implicit class TryToChallenge[A](tryValue: Try[A]) {
    def asChallenge: Challenge[Throwable, A] = tryValue match {
      case Success(value) => \/-(value)
      case Failure(throwable) => -\/(throwable)
    }
  }
}

/**
 * Reached through `Challenges._`; `Challenges.challenge._` holds a more specific conversion, so
 * importing both leaves exactly one.
 */
trait ChallengeSyntax {
  implicit def anyToChallengeOps[A](value: A): Challenges.ChallengeOps[A] = new Challenges.ChallengeOps(value)
}
