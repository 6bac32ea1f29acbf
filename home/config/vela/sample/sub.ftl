hi ${input.who}
