<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of divisions_mixed.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<!--
		The division prints (groups, playoffs and leagues). The variants import this template and
		change the page breaks between divisions and which parts are printed.
	-->
	<xsl:variable name="compact" select="false()"/>
	<xsl:variable name="show-matches" select="true()"/>
	<xsl:variable name="show-referees" select="false()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Conference | Playoff | League">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name)"/>
				<xsl:with-param name="break" select="position() &gt; 1 and not($compact)"/>
			</xsl:call-template>
			<xsl:choose>
				<xsl:when test="ResultTable/Team">
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="ResultTable/Team"/>
						<xsl:with-param name="cols" select="'rank name played won tied lost goalsWon goalsLost goalDiff points'"/>
						<xsl:with-param name="widths" select="'1 6 1 1 1 1 1 1 1 1'"/>
						<xsl:with-param name="heads">Plac|Lag|S|V|O|F|GM|IM|+/-|P</xsl:with-param>
					</xsl:call-template>
				</xsl:when>
				<xsl:otherwise>
					<xsl:call-template name="table">
						<xsl:with-param name="rows" select="Teams/Team"/>
						<xsl:with-param name="cols" select="'name'"/>
						<xsl:with-param name="heads">Lag</xsl:with-param>
					</xsl:call-template>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:if test="$show-matches">
				<xsl:choose>
					<xsl:when test="$show-referees">
						<xsl:call-template name="table">
							<xsl:with-param name="rows" select="Matches/Match"/>
							<xsl:with-param name="chrono" select="true()"/>
							<xsl:with-param name="cols" select="'nr date time arena teams result referees'"/>
							<xsl:with-param name="widths" select="'1 2 1 2 5 2 4'"/>
							<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Match|Resultat|Domare</xsl:with-param>
						</xsl:call-template>
					</xsl:when>
					<xsl:otherwise>
						<xsl:call-template name="table">
							<xsl:with-param name="rows" select="Matches/Match"/>
							<xsl:with-param name="chrono" select="true()"/>
							<xsl:with-param name="cols" select="'nr date time arena teams result'"/>
							<xsl:with-param name="widths" select="'1 2 1 2 6 2'"/>
							<xsl:with-param name="heads">Nr|Datum|Tid|Plan|Match|Resultat</xsl:with-param>
						</xsl:call-template>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
